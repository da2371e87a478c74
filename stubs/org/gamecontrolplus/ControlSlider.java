// Stand-in for Game Control Plus's stick axis: -1 while its first key is held, +1 for its second.
package org.gamecontrolplus;

public class ControlSlider {
	ControlDevice device;
	int minus, plus;

	ControlSlider(ControlDevice device, int minus, int plus) {
		this.device = device;
		this.minus = minus;
		this.plus = plus;
	}

	public float getValue() {
		return (device.held[plus] ? 1 : 0) - (device.held[minus] ? 1 : 0);
	}
}
