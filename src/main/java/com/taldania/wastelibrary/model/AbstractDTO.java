/*
 * Abstract base that gives every subclass a public UUID key, pk.
 */
package com.taldania.wastelibrary.model;

import java.util.UUID;

public abstract class AbstractDTO {

    public UUID pk;

}
