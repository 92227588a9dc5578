/*
 * Groups ranking lists for all time, day, week and month alongside the totalQuarorix integer; all
 * fields are public, and any list left unset is null.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;
import java.util.List;

public class RankingData implements Serializable {

	private static final long serialVersionUID = 1L;
	public List<RankData> all;
	public List<RankData> day;
	public List<RankData> week;
	public List<RankData> month;
	public Integer totalQuarorix;
	
}
