/*
 * Holds the observable list of incomplete-export rows that the controller fills and the ListView
 * uses directly as its items, so changes appear in the view.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.exportincomplete;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.springframework.stereotype.Component;

@Component
public class ExportIncompleteFilesList {
	
	  private final ObservableList<ExportIncompleteFileBean> list = FXCollections.observableArrayList();

	  public ObservableList<ExportIncompleteFileBean> listProperty() {
	    return list;
	  }
}
