// A stand-in for the Zendesk SDK's user identity, for running the app here.
package com.zendesk.sdk.model.access;

public interface Identity {
}
