package com.quarorix.liblabclient.async;

import com.quarorix.liblabclient.domain.SimpleDatapoint;

import java.util.Date;

public abstract class SimpleDatapointMessageListener implements StompMessenger.StompMessageListener<SimpleDatapoint> {
	
	/**
	 * Message format: comma separated values, a trailing comma is ignored.
	 * 	- temperature in thousandths of degree Celsius
	 * 	- relative humidity in percent times 1000
	 * 	- C02 in ppm
	 * 	- TVOC in ppb
	 * 	- (ignored)
	 * 	- Particulate content in ug/m3
	 * 	- optional global pollution index
	 */
	@Override
	public SimpleDatapoint deserialize(final String contentAsString) {
		final SimpleDatapoint sdp = new SimpleDatapoint();
		// The timestamp is the receipt time in epoch seconds, not a value carried in the message.
		// An empty or null message yields a datapoint holding only this time.
		sdp.time = (new Date().getTime() / 1000);
		if (contentAsString == null || contentAsString.isEmpty()) return sdp;
		final String str;
		if (contentAsString.endsWith(",")) {
			// Only the final trailing comma is removed.
			str = contentAsString.substring(0, contentAsString.lastIndexOf(","));
		} else {
			str = contentAsString;
		}
		final String[] values = str.split(",");
		// Exactly 6 or 7 fields are accepted. For example, "21500,45000,600,120,0,12" gives tmp
		// 21.5, hum 45.0, co2 600, voc 120 and pm 12. Any non-numeric field throws
		// NumberFormatException.
		if (values.length < 6 || values.length > 7) {
			throw new RuntimeException("Invalid simple data point format received [" + str + "]");
		} else {
			sdp.tmp = Float.valueOf(values[0])/1000F;
			sdp.hum = Float.valueOf(values[1])/1000F;
			sdp.co2 = Float.valueOf(values[2]);
			sdp.voc = Float.valueOf(values[3]);
			sdp.pm = Float.valueOf(values[5]);
			if (values.length == 7) {
				sdp.allpollu = Float.valueOf(values[6]);
			}
		}
		return sdp;
	}
}
