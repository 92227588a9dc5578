package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** Holds a {@link #time} and a set of associated measured {@link #co2}, {@link #voc}, {@link #pm}, {@link #hum}, {@link #tmp}. Optionally there can be an {@link #allpollu} (all pollution) value. */
public class SimpleDatapoint implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Only the time is a primitive; each measured value is a boxed Float and may be null when
	 * absent.
	 */
	public long time;
	public Float co2;
	public Float voc;
	public Float pm;
	public Float hum;
	public Float tmp;
	public Float allpollu;

}
