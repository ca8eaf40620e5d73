/*
 * Declares UI helpers: putting a classpath image scaled to a `Labeled`'s preferred size as its
 * graphic, stretching an image onto a new `Canvas`, finding nodes by id at a fixed nesting depth,
 * and adding or removing a CSS style class on several nodes.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.util;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Labeled;
import javafx.scene.image.Image;

/**
 * UI related Project, helper / utils for UI code
 */

public interface CanvasUtils {
    void setGraphic(String classPathImageFile, Labeled labeled);
    Canvas scale(Image image, double destinationWidth, double destinationHeight);
    List<Node> getAllChildrenByIdTag(Parent parent, int level, String idTag);
    void  toggleStyleForNodes(List<Node> nodes, String styleName, boolean isON);
}
