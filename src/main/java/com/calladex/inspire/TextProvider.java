/*
 * Supplies a count of positions and the text for each position.
 */
package com.calladex.inspire;

public interface TextProvider {

    int getCount();

    String getTextForPosition(int position);

}
