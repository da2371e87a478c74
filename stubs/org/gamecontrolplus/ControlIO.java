// Stand-in for Game Control Plus (org.gamecontrolplus), which no registry serves. No machine here has
// a gamepad: it reports four "Xbox" pads driven from the sketch window's keyboard. Each pad's keys:
// up, left, down, right (the sticks), then Button 0 and Button 1.
package org.gamecontrolplus;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.event.KeyEvent;

public class ControlIO {
	static final String[] PAD_KEYS = { "wasdqe", "tfghry", "ijkluo", "845679" };

	List<ControlDevice> devices = new ArrayList<ControlDevice>();

	ControlIO(PApplet sketch) {
		for (int i = 0; i < PAD_KEYS.length; i++)
			devices.add(new ControlDevice("Xbox pad " + i, PAD_KEYS[i]));
		sketch.registerMethod("keyEvent", this);
	}

	public static ControlIO getInstance(PApplet sketch) {
		return new ControlIO(sketch);
	}

	public void keyEvent(KeyEvent e) {
		if (e.getAction() == KeyEvent.TYPE) return;
		for (ControlDevice d : devices)
			d.key(Character.toLowerCase(e.getKey()), e.getAction() == KeyEvent.PRESS);
	}

	public List<ControlDevice> getDevices() {
		return devices;
	}

	public ControlDevice getDevice(int i) {
		return devices.get(i);
	}
}
