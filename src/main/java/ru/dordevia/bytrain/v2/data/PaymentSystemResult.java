/*
 * Carries the result of starting a payment. It always holds the payment system URL; the
 * four-argument constructor also sets an HTML document, a pay code and a numeric payment system
 * code. The object is passed between Android components as a Parcelable, which writes and reads
 * the four fields in the same order.
 */
package ru.dordevia.bytrain.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import ru.dordevia.lifetools.data.AbstractData;

public class PaymentSystemResult extends AbstractData {
    private String paymentSystemUrl;
    private String documentHtml;
    private String payCode;
    private int paymentSystemCode;

	/**
	 * Only the URL is set; documentHtml and payCode stay null and paymentSystemCode stays 0.
	 */
	public PaymentSystemResult(String paymentSystemUrl) {
        this.paymentSystemUrl = paymentSystemUrl;
	}

    public PaymentSystemResult(String paymentSystemUrl, String documentHtml, String payCode, int paymentSystemCode) {
        this(paymentSystemUrl);
        this.documentHtml = documentHtml;
        this.payCode = payCode;
        this.paymentSystemCode = paymentSystemCode;
    }

    /**
     * The read order must match writeToParcel: URL, HTML, pay code, then the int code.
     */
    private PaymentSystemResult(Parcel parcel) {
        paymentSystemUrl = parcel.readString();
        documentHtml = parcel.readString();
        payCode = parcel.readString();
        paymentSystemCode = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(paymentSystemUrl);
        parcel.writeString(documentHtml);
        parcel.writeString(payCode);
        parcel.writeInt(paymentSystemCode);
    }

    public static final Parcelable.Creator<PaymentSystemResult> CREATOR = new Parcelable.Creator<PaymentSystemResult>() {
        @Override
        public PaymentSystemResult createFromParcel(Parcel in) {
            return new PaymentSystemResult(in);
        }

        @Override
        public PaymentSystemResult[] newArray(int size) {
            return new PaymentSystemResult[size];
        }
    };

    public String getPaymentSystemUrl() {
        return paymentSystemUrl;
    }

    public String getDocumentHtml() {
        return documentHtml;
    }

    public String getPayCode() {
        return payCode;
    }

    public int getPaymentSystemCode() {
        return paymentSystemCode;
    }
}
