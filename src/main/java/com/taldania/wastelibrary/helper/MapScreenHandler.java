package com.taldania.wastelibrary.helper;

/**
 * Type of ApplicationController.mapScreenHandler; nothing reads it yet.
 */
public class MapScreenHandler {
}
