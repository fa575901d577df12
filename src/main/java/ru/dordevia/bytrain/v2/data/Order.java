/*
 * Snapshot of a seat-order form: the chosen seat range as text and as list positions, the
 * requested lower and upper seat counts, the same-compartment flag, and whether the form block is
 * shown. It is a plain value carried by parcel. The parcel constructor reads the fields in exactly
 * the order writeToParcel writes them, with booleans stored as 1 or 0. The two isSend checks
 * report which parts are filled in: seat bounds when both texts are non-null, and counts when
 * neither count is -1.
 */
package ru.dordevia.bytrain.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import ru.dordevia.lifetools.data.AbstractData;

public class Order extends AbstractData {
    private String selectedSeatsFrom;
    private String selectedSeatsTo;

    /**
     * Stored next to the seat texts so both can be restored; nothing here checks that the texts
     * and positions agree.
     */
    private int selectedSeatsFromPosition;
    private int selectedSeatsToPosition;

    /**
     * -1 marks a count that was not chosen; isSendSeatsCount treats either count being -1 as
     * having no counts to send.
     */
    private int bottomSeatsCount;
    private int topSeatsCount;

    private boolean inSameCompartment;
    private boolean isFormsContainerVisible;

    /**
     * The parameter order differs from the field and parcel order, since counts come before
     * positions here. Callers must pass arguments in this order.
     */
    public Order(String selectedSeatsFrom, String selectedSeatsTo, int bottomSeatsCount, int topSeatsCount, int selectedSeatsFromPosition, int selectedSeatsToPosition, boolean inSameCompartment, boolean isFormsContainerVisible) {
        this.selectedSeatsFrom = selectedSeatsFrom;
        this.selectedSeatsTo = selectedSeatsTo;
        this.selectedSeatsFromPosition = selectedSeatsFromPosition;
        this.selectedSeatsToPosition = selectedSeatsToPosition;
        this.bottomSeatsCount = bottomSeatsCount;
        this.topSeatsCount = topSeatsCount;
        this.inSameCompartment = inSameCompartment;
        this.isFormsContainerVisible = isFormsContainerVisible;
    }

    private Order(Parcel in) {
        selectedSeatsFrom = in.readString();
        selectedSeatsTo = in.readString();
        selectedSeatsFromPosition = in.readInt();
        selectedSeatsToPosition = in.readInt();
        bottomSeatsCount = in.readInt();
        topSeatsCount = in.readInt();
        // Any stored value other than 1 reads as false.
        inSameCompartment = in.readInt() == 1;
        isFormsContainerVisible = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(selectedSeatsFrom);
        dest.writeString(selectedSeatsTo);
        dest.writeInt(selectedSeatsFromPosition);
        dest.writeInt(selectedSeatsToPosition);
        dest.writeInt(bottomSeatsCount);
        dest.writeInt(topSeatsCount);
        dest.writeInt(inSameCompartment ? 1 : 0);
        dest.writeInt(isFormsContainerVisible ? 1 : 0);
    }

    /**
     * Both bounds are required; a single chosen bound gives false.
     */
    public boolean isSendSeatsFromAndTo() {
        return selectedSeatsFrom != null && selectedSeatsTo != null;
    }

    /**
     * Zero is a valid count here and only -1 excludes it. For example, counts of 0 and 2 give
     * true, while -1 and 2 give false.
     */
    public boolean isSendSeatsCount() {
        return bottomSeatsCount != -1 && topSeatsCount != -1;
    }

    public String getSelectedSeatsFrom() {
        return selectedSeatsFrom;
    }

    public String getSelectedSeatsTo() {
        return selectedSeatsTo;
    }

    public int getSelectedSeatsFromPosition() {
        return selectedSeatsFromPosition;
    }

    public int getSelectedSeatsToPosition() {
        return selectedSeatsToPosition;
    }

    public int getBottomSeatsCount() {
        return bottomSeatsCount;
    }

    public int getTopSeatsCount() {
        return topSeatsCount;
    }

    public boolean inSameCompartment() {
        return inSameCompartment;
    }

    public boolean isFormsContainerVisible() {
        return isFormsContainerVisible;
    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {

        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("selectedSeatsFrom=").append(selectedSeatsFrom).append("\n");
        stringBuilder.append("selectedSeatsTo=").append(selectedSeatsTo).append("\n");
        stringBuilder.append("selectedSeatsFromPosition=").append(selectedSeatsFromPosition).append("\n");
        stringBuilder.append("selectedSeatsToPosition=").append(selectedSeatsToPosition).append("\n");
        stringBuilder.append("bottomSeatsCount=").append(bottomSeatsCount).append("\n");
        stringBuilder.append("topSeatsCount=").append(topSeatsCount).append("\n");
        stringBuilder.append("inSameCompartment=").append(inSameCompartment);
        return stringBuilder.toString();
    }
}
