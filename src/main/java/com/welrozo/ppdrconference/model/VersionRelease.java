/*
 * Holds a version label, its release date text and release notes, filled through the all-arguments
 * constructor.
 */
package com.welrozo.ppdrconference.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class VersionRelease {

    private String version;
    private String releaseDate;
    private String releaseNotes;
}
