/*
 * Declares callbacks for repainting a page, sending messages, reading text boxes and showing a
 * title.
 */
package com.ex.base.interfaces;

import java.util.Vector;

public interface EventCallback {
    void pageRepaint(Vector args);
    void pageRepaint();
	void sendMessage(String id);
	String getTextBoxValue(int tID);
    String getFirstTextBoxValue();

    String getLastTextBoxValue();
	void DispTitle(String sTitle);
}
