/*
 * Carries SQS access credentials, an expiry value and the server location as public fields with
 * matching getters and setters. toCsv renders all of them as one semicolon-separated line.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Credentials and queue location for SQS access */
public class SqsAuthData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String awsaccesskeyid;
	public String secretkey;
	public String expires;
	public String sqsserver;
	public String squeueuri;
	public String serverip;

	public String getAwsaccesskeyid() {
		return awsaccesskeyid;
	}

	public void setAwsaccesskeyid(String awsaccesskeyid) {
		this.awsaccesskeyid = awsaccesskeyid;
	}

	public String getSecretkey() {
		return secretkey;
	}

	public void setSecretkey(String secretkey) {
		this.secretkey = secretkey;
	}

	public String getExpires() {
		return expires;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}

	public String getSqsserver() {
		return sqsserver;
	}

	public void setSqsserver(String sqsserver) {
		this.sqsserver = sqsserver;
	}

	public String getSqueueuri() {
		return squeueuri;
	}

	public void setSqueueuri(String squeueuri) {
		this.squeueuri = squeueuri;
	}

	public String getServerip() {
		return serverip;
	}

	public void setServerip(String serverip) {
		this.serverip = serverip;
	}
	
	/**
	 * Joins the fields in this order: server, queue URI, key id, secret key, URL-encoded expires,
	 * server IP, then a URL-encoded http URL. That URL is built by concatenating sqsserver and
	 * squeueuri with no separator between them. Only the two encoded parts are escaped; the other
	 * fields are inserted as they are. A null expires makes URLEncoder.encode throw a
	 * NullPointerException.
	 */
	public String toCsv() throws UnsupportedEncodingException {
		return sqsserver + ";" + squeueuri + ";" + awsaccesskeyid + ";" + secretkey + ";" + URLEncoder.encode(expires, "UTF8") + ";" + serverip
				+ ";" + URLEncoder.encode("http://" + sqsserver + squeueuri, "UTF8");
	}

}
