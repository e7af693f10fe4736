package com.brarilia.common;

/** Marker for the models that Gson writes and reads. */
public interface GSONModel {
}
