/*
 * Implements the canvas and node helpers. `setGraphic` loads an image through `Assets` and
 * delegates to `scale`, which draws it stretched onto a freshly made `Canvas`.
 * `getAllChildrenByIdTag` walks down first children to a given depth and filters by id.
 * `toggleStyleForNodes` dispatches to the add or remove helper.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.util;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Labeled;
import javafx.scene.image.Image;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * UI related Project, helper / utils for UI code
 */

@Component
public class CanvasUtilsImpl implements CanvasUtils{

    private final Assets assets;

    @Autowired
    public CanvasUtilsImpl(Assets assets) {
        this.assets = assets;
    }

    @Override
    public void setGraphic(String classPathImageFile, Labeled labeled) {
        // Uses the preferred size, truncated to int, so it must be set explicitly. An unset
        // preferred size is `USE_COMPUTED_SIZE` (-1) and would be passed on as the canvas size.
        final int width = (int) labeled.getPrefWidth();
        final int height = (int) labeled.getPrefHeight();
        final Image image = assets.getImage(classPathImageFile);
        final Canvas canvas = scale(image, width, height);
        labeled.setGraphic(canvas);
    }

    @Override
    public Canvas scale(Image image, double destinationWidth, double destinationHeight) {
        final Canvas canvas = new Canvas();
        canvas.setWidth(destinationWidth);
        canvas.setHeight(destinationHeight);
        GraphicsContext graphicsContext2D = canvas.getGraphicsContext2D();
        graphicsContext2D.clearRect(0, 0, image.getWidth(), image.getHeight());
        // The whole source image is stretched into the destination rectangle without keeping its
        // aspect ratio. For example, a 200×100 image drawn into 50×50 is squeezed horizontally by
        // a factor of 4 and vertically by 2.
        graphicsContext2D.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, destinationWidth, destinationHeight);
        return canvas;
    }

    /**
     * @param level: when the search element is inside a layer of one parent deep level=1.
     * @return the children at that depth whose id equals {@code idTag}
     */

   @Override
   public List<Node> getAllChildrenByIdTag(final Parent parent,final int level, final String idTag) {

        final List<Node> result = new ArrayList<>();
        Parent node = parent;

        if (node != null) {
            //move deeper
            for (int i = 0; i < level; i++) {
                // Each step follows only the first child. With level 2 the search runs on parent →
                // first child → its first child. A first child that is not a `Parent` throws
                // `ClassCastException`, and a node with no children throws
                // `IndexOutOfBoundsException`.
                node = (Parent) node.getChildrenUnmodifiable().get(0);
            }
            final List<Node> childrenLv = node.getChildrenUnmodifiable();
            for (Node n : childrenLv) {
                // Null nodes and null or empty ids are skipped, so an empty `idTag` never matches
                // anything.
                if (n != null && n.getId() != null && n.getId().length() > 0 && n.getId().equals(idTag)) {
                    result.add(n);
                }
            }
        }
        return result;
    }

    @Override
    public void  toggleStyleForNodes(List<Node> nodes, String styleName, boolean isON) {
        if (isON) {
            addStyleToNodes(nodes, styleName);
        } else {
             removeStyleFromNodes(nodes, styleName);
        }
    }

    public void addStyleToNodes(List<Node> nodes,String styleName) {
        for (Node n: nodes) {
            // The style class list accepts duplicates, so turning a style on twice adds it twice.
            n.getStyleClass().add(styleName);
        }
    }

    public void removeStyleFromNodes(List<Node> nodes, String styleName) {
        for (Node n: nodes) {
            // `List.remove` drops only the first occurrence. A style that was added twice is still
            // applied after a single removal.
            n.getStyleClass().remove(styleName);
        }
    }

}
