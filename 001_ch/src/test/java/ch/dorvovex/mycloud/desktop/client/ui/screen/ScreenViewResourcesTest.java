/*
 * Checks, for each distinct FXML view named by a public static Screen constant, that the view
 * agrees with its controller class and with every language's resource bundle, using reflection and
 * DOM parsing only. screens supplies the parameters. The test checks fx:controller, reads the
 * imports, then walks every element: fx:id against controller field types, "#name" attributes
 * against public handler methods via isHandler, and "%key" attributes against each bundle.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen;

import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks each view a Screen loads against its controller and the UIResources bundles, without a
 * Spring context or a JavaFX toolkit: fx:id fields, handler methods and %keys.
 */
class ScreenViewResourcesTest {

    /**
     * The FXML namespace; the factory must be namespace aware for getAttributeNS with it to find
     * fx:id and fx:controller.
     */
    private static final String FX = "http://javafx.com/fxml/1";

    /**
     * The event class each handler attribute may pass. A "#" attribute whose name is missing here
     * gives null to Class.forName, which throws and fails the test.
     */
    private static final Map<String, String> EVENT_TYPES = Map.of(
            "onMouseClicked", "javafx.scene.input.MouseEvent",
            "onAction", "javafx.event.ActionEvent",
            "onKeyPressed", "javafx.scene.input.KeyEvent");

    /**
     * Only static fields whose type is exactly Screen are taken. putIfAbsent keeps the first
     * constant per FXML path in getFields order, so two screens that share one view are checked
     * once.
     */
    static List<Screen<?>> screens() throws IllegalAccessException {
        Map<String, Screen<?>> byView = new LinkedHashMap<>();
        for (Field field : Screen.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == Screen.class) {
                Screen<?> screen = (Screen<?>) field.get(null);
                byView.putIfAbsent(screen.getFxmlPath(), screen);
            }
        }
        return new ArrayList<>(byView.values());
    }

    @ParameterizedTest
    @MethodSource("screens")
    void viewMatchesControllerAndBundles(Screen<?> screen) throws Exception {
        URL view = Screen.class.getResource(screen.getFxmlPath());
        assertNotNull(view, screen.getFxmlPath());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document;
        try (InputStream in = view.openStream()) {
            document = factory.newDocumentBuilder().parse(in);
        }
        Class<?> controller = screen.getControllerClass();
        // getAttributeNS returns "" when the attribute is absent, so a view without fx:controller
        // fails this check.
        assertEquals(controller.getName(), document.getDocumentElement().getAttributeNS(FX, "controller"));

        Map<String, String> imports = new HashMap<>();
        // Only processing instructions at the top level of the document are read, keyed by simple
        // class name: an import of javafx.scene.control.Label maps "Label" to the full name.
        for (Node node = document.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && node.getNodeName().equals("import")) {
                String name = node.getNodeValue().trim();
                imports.put(name.substring(name.lastIndexOf('.') + 1), name);
            }
        }
        // One bundle per UserLanguage, each built by a LocalizationService whose language supplier
        // always returns that language.
        List<ResourceBundle> bundles = Arrays.stream(UserLanguage.values())
                .map(language -> new LocalizationService(() -> language).getResourceBundle())
                .collect(Collectors.toList());

        // "*" returns every element in document order, root included.
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            String fxId = element.getAttributeNS(FX, "id");
            if (!fxId.isEmpty()) {
                // Loaded with initialize false, so no JavaFX toolkit is needed. The field's type
                // must be the element's class or a supertype; a Button element may sit in a
                // Labeled field. getDeclaredField throws if the controller class does not declare
                // the field itself.
                Class<?> nodeType = Class.forName(imports.get(element.getLocalName()), false, getClass().getClassLoader());
                Field field = controller.getDeclaredField(fxId);
                assertTrue(field.getType().isAssignableFrom(nodeType), screen.getFxmlPath() + " fx:id " + fxId);
            }
            for (int a = 0; a < element.getAttributes().getLength(); a++) {
                Node attribute = element.getAttributes().item(a);
                String value = attribute.getNodeValue();
                if (value.startsWith("#")) {
                    Class<?> event = Class.forName(EVENT_TYPES.get(attribute.getNodeName()), false, getClass().getClassLoader());
                    // "#open" needs a public method named open, inherited ones included, that
                    // takes nothing or a supertype of the event class.
                    assertTrue(Arrays.stream(controller.getMethods()).anyMatch(m -> isHandler(m, value.substring(1), event)),
                            screen.getFxmlPath() + " " + attribute.getNodeName() + "=" + value);
                } else if (value.startsWith("%")) {
                    for (ResourceBundle bundle : bundles) {
                        String key = value.substring(1);
                        // For English, containsKey also finds keys in parent bundles. For other
                        // languages, handleGetObject reads only that bundle's own properties, so a
                        // key present only in a fallback counts as missing. The cast requires each
                        // non-English bundle to be a PropertyResourceBundle.
                        boolean own = bundle.getLocale().getLanguage().equals("en")
                                ? bundle.containsKey(key) : ((PropertyResourceBundle) bundle).handleGetObject(key) != null;
                        assertTrue(own, screen.getFxmlPath() + " " + value + " in " + bundle.getLocale());
                    }
                }
            }
        }
    }

    /**
     * With MouseEvent, open(Event) and open() match, but open(String) does not.
     */
    private static boolean isHandler(Method method, String name, Class<?> event) {
        return method.getName().equals(name) && (method.getParameterCount() == 0
                || method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(event));
    }
}
