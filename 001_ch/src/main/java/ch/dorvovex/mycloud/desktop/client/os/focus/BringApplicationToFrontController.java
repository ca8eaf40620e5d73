/*
 * Exposes GET /focus as a Spring REST endpoint; each request publishes a show-application-window
 * user request event and answers with the plain body "ok".
 */
package ch.dorvovex.mycloud.desktop.client.os.focus;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = { "/focus" })
public class BringApplicationToFrontController {

	private static final Logger LOG = LoggerFactory.getLogger(BringApplicationToFrontController.class);

	private final ApplicationEventPublisher applicationEventPublisher;

	@Autowired
	public BringApplicationToFrontController(ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;
	}

	@GetMapping
	public String focus() {
		LOG.info("Focus");

		// The returned "ok" does not report whether a window was actually shown.
		applicationEventPublisher.publishShowApplicationWindowUserRequestEvent();

		return "ok";
	}

}
