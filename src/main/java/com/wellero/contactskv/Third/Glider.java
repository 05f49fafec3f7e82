package com.wellero.contactskv.Third;

import app.imaging.GliderBase;

/**
 * Adds nothing of its own and exists only as a concrete subclass of GliderBase.
 */
public class Glider extends GliderBase {
}
