/*
 * Linux audio management that inherits all of its behaviour from CommonAudioManagement unchanged.
 */
package com.welmevio.os.linux;

import com.welmevio.os.all.CommonAudioManagement;

public class LinuxAudioManagement extends CommonAudioManagement {
}
