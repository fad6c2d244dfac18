/*
 * Wraps a titled list of items as an ExpandableGroup for an expandable list.
 */
package com.valsalor.netoptimizer.objects;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class FAQGroupObject extends ExpandableGroup {


    public FAQGroupObject(String title, List items) {
        super(title, items);
    }

}
