/*
 * Holds minimum, threshold, maximum and weightAllpolu as boxed floats with getters and setters.
 * The no-argument constructor keeps the defaults 450, 1, 2000 and 0. The four-argument constructor
 * overwrites all four, even with null.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

public final class Thresholds implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public Float minimum = 450f;
	public Float threshold = 1f;
	public Float maximum = 2000f;
	public Float weightAllpolu = 0f;

	public Thresholds(){
	}
	
	/**
	 * Any argument may be null because the fields are Float, so code that later unboxes a getter
	 * result would throw a NullPointerException.
	 */
	public Thresholds(Float minimum, Float threshold, Float maximum, Float weightAllpolu){
		this.minimum = minimum;
		this.threshold = threshold;
		this.maximum = maximum;
		this.weightAllpolu = weightAllpolu;
	}
	public Float getMinimum() {
		return minimum;
	}

	public void setMinimum(Float minimum) {
		this.minimum = minimum;
	}

	public Float getThreshold() {
		return threshold;
	}

	public void setThreshold(Float threshold) {
		this.threshold = threshold;
	}

	public Float getMaximum() {
		return maximum;
	}

	public void setMaximum(Float maximum) {
		this.maximum = maximum;
	}
	
	public Float getWeightAllpolu() {
		return weightAllpolu;
	}

	public void setWeightAllpolu(Float weightAllpolu) {
		this.weightAllpolu = weightAllpolu;
	}
	

}
