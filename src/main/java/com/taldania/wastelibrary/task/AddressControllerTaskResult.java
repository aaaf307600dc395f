/*
 * Carries the error code and the matched addresses of one address lookup.
 */
package com.taldania.wastelibrary.task;

import com.taldania.wastelibrary.model.Address;

import java.util.ArrayList;
import java.util.List;

public class AddressControllerTaskResult {

  public int           errorCode;
  /**
   * Starts empty rather than null, so callers can read its size directly.
   */
  public List<Address> addressList = new ArrayList<>();
}
