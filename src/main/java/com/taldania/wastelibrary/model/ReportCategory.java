/*
 * Titled list of category item strings; the list starts empty, the title null.
 */
package com.taldania.wastelibrary.model;

import java.util.ArrayList;
import java.util.List;

public class ReportCategory {
    public String categoryTitle;

    public List<String> categoryItems;

    {
        categoryItems = new ArrayList<>();
    }
}
