/*
 * Stand-in for the ad SDK's banner view, which no registry serves and which is not rebuilt here.
 * The app only declares a field of this type, so it carries no members.
 */
package com.google.ads;

public class AdView {
}
