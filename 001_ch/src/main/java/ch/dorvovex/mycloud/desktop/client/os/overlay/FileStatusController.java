/*
 * Serves GET /file-status: the absolutePath query parameter goes straight to FileStatusService and
 * the resulting FileStatus is returned as UTF-8 JSON, with a debug log of each lookup.
 */
package ch.dorvovex.mycloud.desktop.client.os.overlay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/file-status")
public class FileStatusController {

    private static final Logger LOG = LoggerFactory.getLogger(FileStatusController.class);

    private final FileStatusService fileStatusService;

    @Autowired
    public FileStatusController(FileStatusService fileStatusService) {
        this.fileStatusService = fileStatusService;
    }

    /**
     * The parameter is required under Spring's default, so a request without absolutePath is
     * rejected before this method runs; any string that is present, even an empty one, is passed
     * on unchanged.
     */
    @GetMapping(produces = "application/json; charset=utf-8")
    public FileStatus getFileStatus(@RequestParam(name = "absolutePath") String absolutePath) {
        FileStatus fileStatus = fileStatusService.getFileStatus(absolutePath);
        LOG.debug("FileStatusController, absolutePath: {}, fileStatus: {}", absolutePath, fileStatus);

        return fileStatus;
    }
}
