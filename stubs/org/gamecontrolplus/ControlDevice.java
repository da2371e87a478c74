// Stand-in for Game Control Plus's device: one keyboard-driven pad (see ControlIO).
package org.gamecontrolplus;

/**
 * Unlike the library's device, its axes and buttons read held keyboard keys.
 */
public class ControlDevice {
	String name;
	String keys;
	boolean[] held = new boolean[6];

	ControlDevice(String name, String keys) {
		this.name = name;
		this.keys = keys;
	}

	void key(char k, boolean down) {
		int i = keys.indexOf(k);
		if (i != -1) held[i] = down;
	}

	public String getName() {
		return name;
	}

	public ControlSlider getSlider(String name) {
		return name.equals("X Axis") ? new ControlSlider(this, 1, 3) : new ControlSlider(this, 0, 2);
	}

	public ControlButton getButton(String name) {
		return new ControlButton(this, name.equals("Button 0") ? 4 : 5);
	}
}
