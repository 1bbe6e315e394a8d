package com.torrovik.asap.protocol;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.FieldFormatException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns an object's ASAPField-annotated members, from its class and direct superclass, into a list
 * of Body fields. Each member's declared format is checked against ASAPFieldConstants before its
 * value is read. Every non-null value becomes one field whose data is its string form.
 * Wrapper.getFieldClass() decides whether Field or Field_V2 instances are produced.
 */
public class FieldsSerializer {

    public <T extends IField> List<T> serialize(Object object) throws ASAPException {
        // A null object gives an empty list rather than an exception.
        if (object == null) {
            return new ArrayList<>();
        }

        Class<?> cls = object.getClass();
        List<T> fields = new ArrayList<>();

        try {
            ArrayList<Field> classFields = new ArrayList<>(Arrays.asList(cls.getDeclaredFields()));
            // Only the direct superclass is added; members of further ancestors are not
            // serialized.
            if (cls.getSuperclass() != null && cls.getSuperclass().getDeclaredFields() != null ) {
                classFields.addAll(Arrays.asList(cls.getSuperclass().getDeclaredFields()));
            }

            for (Field classField : classFields) {
                classField.setAccessible(true);

                if (!classField.isAnnotationPresent(ASAPField.class)) {
                    continue;
                }

                int fieldCode = classField.getAnnotation(ASAPField.class).fieldCode();
                Format format = classField.getAnnotation(ASAPField.class).format();
                boolean isMandatory = classField.getAnnotation(ASAPField.class).isMandatory();
                // The check runs before the value is read, so even a member holding null must
                // declare the table's format; one mismatch aborts the whole call with
                // FieldFormatException.
                validateFormat(fieldCode, format);

                Object dataObject = classField.get(object);
                // Null members produce no field at all, so an absent value and an omitted member
                // look the same in the output.
                if (dataObject != null) {
                    if (isMandatory) {
                        validateValue(fieldCode, format, dataObject);
                    }
                    // String.valueOf gives the text form, for example an int 100 becomes "100" and
                    // other objects use their toString.
                    String data = String.valueOf(dataObject);
                    // If getFieldClass matches neither field class, the value is dropped without
                    // error. The cast to T is unchecked, so T must match the class chosen here.
                    if (com.torrovik.asap.protocol.Body.Field.class.equals(Wrapper.getFieldClass())) {
                        // Name is the Java member name and description is always null for
                        // serialized fields.
                        fields.add((T)new Body.Field(fieldCode, format, classField.getName(), null, data));
                    } else if (com.torrovik.asap.protocol.Body.Field_V2.class.equals(Wrapper.getFieldClass())) {
                        fields.add((T)new Body.Field_V2(fieldCode, format, classField.getName(), null, data));
                    }
                }
            }

            return fields;

        } catch (IllegalAccessException e) {
            // IllegalAccessException is reported as FieldFormatException without the original
            // cause.
            throw new FieldFormatException("Cannot access to field");
        }
    }

    /**
     * Compares the annotation's format with the table entry by identity. For example, code 90
     * annotated as STR fails with "Incorrect format (STR) for field 90" because the table says
     * B64, and an unlisted code fails because the table gives null.
     */
    private void validateFormat(int fieldCode, Format currentFormat) throws ASAPException {
        Format presentFormat = ASAPFieldConstants.getFormat(fieldCode);
        if (currentFormat != presentFormat) {
            throw new FieldFormatException(String.format("Incorrect format (%s) for field %d", currentFormat.toString(), fieldCode));
        }
    }

    private void validateValue(int fieldCode, Format format, Object value) throws ASAPException {

    }
}
