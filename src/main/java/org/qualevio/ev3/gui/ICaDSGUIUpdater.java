/*
 * Declares what a GUI offers callers: refreshing its combo box and two sliders, registering and
 * choosing services, and teardown.
 */
package org.qualevio.ev3.gui;

public interface ICaDSGUIUpdater {

	public void updateComboBox();
	public void updateHorizontallySlider();
	public void updateVerticalSlider();

	public void				addService(String service);
	public void				setChoosenService(String service, int x, int y);
	public void  			teardown();
	
}
