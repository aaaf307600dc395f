/*
 * Holds the order list it is given; the reference is kept, not copied.
 */
package com.taldania.wastelibrary.service;

import com.taldania.wastelibrary.model.Order;

import java.util.List;

public class OrderListEvent {
    public List<Order> orders;

    public OrderListEvent(List<Order> orders) {
        this.orders = orders;
    }
}
