// Stand-in for Game Control Plus's button: pressed while its key is held.
package org.gamecontrolplus;

public class ControlButton {
	ControlDevice device;
	int index;

	ControlButton(ControlDevice device, int index) {
		this.device = device;
		this.index = index;
	}

	public boolean pressed() {
		return device.held[index];
	}
}
