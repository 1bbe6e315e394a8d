/*
 * Describes one control and its parameter list, read from JSON through Gson and passed between
 * Android components as a Parcelable. The Parcel constructor reads fields in the exact order
 * writeToParcel writes them, and the nested Params follow the same pattern for their own two
 * strings. The copy constructor and copy() make a deep copy of the parameter list, so a copy's
 * Params can be edited without touching the source.
 */
package com.sdk.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Option implements Parcelable {

    @Expose
    @SerializedName(value = "CONTROL_ID")
    private String controlId;

    @Expose
    @SerializedName(value = "CONTROL_TYPE")
    private String controlType;

    @Expose
    @SerializedName(value = "EDIT_MASK")
    private String editMask;

    /**
     * May be null; writeTypedList then records the list as absent and createTypedArrayList gives
     * null back, so null survives a parcel round trip.
     */
    @Expose
    @SerializedName(value = "PARAMS")
    private List<Params> params;

    @Expose
    @SerializedName(value = "SECURE")
    private String secure;

    /**
     * Throws NullPointerException when other is null. Each Params is rebuilt through its own copy
     * constructor, while a null list stays null.
     */
    public Option(Option other) {
        this.controlId = other.controlId;
        this.controlType = other.controlType;
        this.editMask = other.editMask;
        this.secure = other.secure;
        if (other.params != null) {
            this.params = new ArrayList<>();
            for (Params param : other.params) {
                this.params.add(new Params(param));
            }
        }
    }

    /**
     * The read order must match writeToParcel: controlId, controlType, editMask, secure, params.
     */
    protected Option(Parcel in) {
        controlId = in.readString();
        controlType = in.readString();
        editMask = in.readString();
        secure = in.readString();
        params = in.createTypedArrayList(Params.CREATOR);
    }

    /**
     * Android finds this through the static field name CREATOR, so renaming it breaks unparceling.
     */
    public static final Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };

    public Option() {

    }

    /**
     * Same deep copy as the copy constructor; the result shares no Params objects with this one.
     */
    public Option copy() {
        return new Option(this);
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Stores the decimal text of the number, so 42 becomes "42".
     */
    public void setControlId(int controlId) {
        this.controlId = String.valueOf(controlId);
    }

    public String getControlType() {
        return controlType;
    }

    public List<Params> getParams() {
        return params;
    }

    /**
     * Returns null when there is no list; otherwise it returns a fresh array of the list's size
     * holding the same Params objects, so three entries give a three-element array whose elements
     * are shared with the list.
     */
    public Params[] getParamsMatrix() {
        Params[] params = null;
        if (this.params != null) {
            params = new Params[this.params.size()];
            this.params.toArray(params);
        }
        return params;
    }

    public void setParams(List<Params> params) {
        this.params = params;
    }

    public String getEditMask() {
        return editMask;
    }

    public String getSecure() {
        return secure;
    }

    public void setSecure(String secure) {
        this.secure = secure;
    }

    public void setEditMask(String editMask) {
        this.editMask = editMask;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(controlId);
        parcel.writeString(controlType);
        parcel.writeString(editMask);
        parcel.writeString(secure);
        parcel.writeTypedList(params);
    }

    /**
     * Parameter pair nested in Option; its Parcel constructor reads paramId then value, the order
     * its writeToParcel uses.
     */
    public static class Params implements Parcelable {
        @Expose
        @SerializedName(value = "PARAM_ID")
        private String paramId;

        @Expose
        @SerializedName(value = "VALUE")
        private String value;

        /**
         * Copies the two string references; throws when other is null.
         */
        public Params(Params other) {
            this.paramId = other.paramId;
            this.value = other.value;
        }

        protected Params(Parcel in) {
            paramId = in.readString();
            value = in.readString();
        }

        public static final Creator<Params> CREATOR = new Creator<Params>() {
            @Override
            public Params createFromParcel(Parcel in) {
                return new Params(in);
            }

            @Override
            public Params[] newArray(int size) {
                return new Params[size];
            }
        };

        public Params() {
        }

        public String getParamId() {
            return paramId;
        }

        public void setParamId(String paramId) {
            this.paramId = paramId;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(paramId);
            parcel.writeString(value);
        }

        @Override
        public String toString() {
            return "Option.Params(paramId=" + this.getParamId() + ", value=" + this.getValue() + ")";
        }
    }
}
