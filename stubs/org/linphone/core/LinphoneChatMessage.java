/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves: written
 * from the app's own calls, not from the SDK. The app receives chat messages in a listener callback and
 * uses nothing of them; this core has no chat.
 */
package org.linphone.core;

public class LinphoneChatMessage {
}
