/*
 * Parcelable data item that reports an integer type for its kind.
 */
package ru.dordevia.lifetools.interfaces;

import android.os.Parcelable;

public interface IBaseData extends Parcelable {

    int getType();

}
