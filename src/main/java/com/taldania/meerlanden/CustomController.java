/*
 * Application controller that App installs; it adds nothing to ApplicationController.
 */
package com.taldania.meerlanden;

import com.taldania.wastelibrary.ApplicationController;

public class CustomController extends ApplicationController {
}
