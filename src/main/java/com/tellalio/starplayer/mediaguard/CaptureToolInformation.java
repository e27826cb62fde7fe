/*
 * Holds one block-list entry's app name and application id, filled by Gson.
 */
package com.tellalio.starplayer.mediaguard;

public class CaptureToolInformation {
    public String app_name;
    public String application_id;
}
