package com.torrovik.asap.protocol;

import androidx.annotation.NonNull;

import com.torrovik.asap.exception.ASAPException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Builds an instance of a target class from a Wrapper's body fields by reflection. deserialize
 * creates the object through its no-arg constructor, then fillFields walks the incoming fields
 * and, for each, finds the ASAPField-annotated member with the same code in the class or its
 * direct superclass. validateAndSet converts the text payload to the member's type. Every
 * structural failure surfaces as ASAPException; bad values inside a field do not.
 */
public class FieldsDeserializer {

	/**
	 * Never returns null: each failure path throws ASAPException instead.
	 */
	@NonNull
    public <F extends IField, T> T deserialize(Wrapper<F> wrapper, Class<T> cls) throws ASAPException {
        if (wrapper == null || wrapper.getBody() == null) {
            throw new ASAPException("Wrapper is null or body is null");
        }

        T res;
        try {
            // The target class needs a declared no-arg constructor; setAccessible lets a private
            // one be used. Any failure here, such as no such constructor or an abstract class,
            // becomes an ASAPException without the original cause.
            final Constructor<T> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            res = ctor.newInstance();

        } catch (Exception e) {
            throw new ASAPException("Cannot create object " + cls.getCanonicalName());
        }

        final List<F> fields = wrapper.getBody().getFields();
        // Only a null list is rejected; an empty list passes and returns the object with its
        // constructor defaults.
        if (fields == null) {
            throw new ASAPException("Wrapper body fields empty");
        }

        try {
            // IllegalAccessException covers both a refused reflective set and the null-annotation
            // case rethrown in fillFields.
            fillFields(fields, res);

        } catch (IllegalAccessException e) {
            throw new ASAPException("Cannot set value to field");
        }

        return res;
    }

    // Matches each body field to the first annotated class (or superclass) field with the same code
    private <F extends IField, T> void fillFields(List<F> fields, T object) throws IllegalAccessException {

        for (F field : fields) {

            // The member list is rebuilt for every incoming field. The class's own members come
            // before the direct superclass's, so when both annotate the same code the subclass
            // member is used; members of further ancestors are never considered.
            ArrayList<java.lang.reflect.Field> classFields = new ArrayList<>(Arrays.asList(object.getClass().getDeclaredFields()));
            if (object.getClass().getSuperclass() != null ) {
                classFields.addAll(Arrays.asList(object.getClass().getSuperclass().getDeclaredFields()));
            }

            for (java.lang.reflect.Field classField : classFields) {

                // Made accessible before the annotation check so private members can be written
                // later in validateAndSet.
                classField.setAccessible(true);
                if (!classField.isAnnotationPresent(ASAPField.class)) {
                    continue;
                }

                try {
                    // The previous check guarantees the annotation exists; requireNonNull turns an
                    // unexpected null into a NullPointerException that is rethrown as
                    // IllegalAccessException, which deserialize reports as a set failure.
                    if (Objects.requireNonNull(classField.getAnnotation(ASAPField.class)).fieldCode() != field.getCode()) {
                        continue;
                    }
                }catch (NullPointerException e){
                    throw new IllegalAccessException("Get NullPointerException while classField.getAnnotation(ASAPField.class)");
                }

                validateAndSet(field, classField, object);

                // Stops at the first member with a matching code. An incoming field with no
                // matching member is skipped silently, and if two incoming fields share a code the
                // later one overwrites the earlier.
                break;
            }
        }
    }

    /**
     * Chooses a conversion by the member's declared type. Numbers are parsed only from non-null,
     * non-empty data, and any parse or set error is swallowed, leaving the member's previous
     * value; for example data "42" sets an int member to 42, while "4.2" leaves it at 0. Types not
     * listed, such as boolean or boxed Double, are left untouched.
     */
    private <F extends IField, T> void validateAndSet(F field, java.lang.reflect.Field classField, T object) throws IllegalAccessException {

        if (classField.getType() == String.class) {

            // Copied as is, so a null payload sets the member to null.
            classField.set(object, field.getData());
        } else if (classField.getType() == double.class) {

            try {
                if (field.getData() != null && !field.getData().isEmpty()) {
                    classField.set(object, Double.parseDouble(field.getData()));
                }
            } catch (Exception ignored) {}
        } else if (classField.getType() == int.class || classField.getType() == Integer.class) {
            try {
                if (field.getData() != null && !field.getData().isEmpty()) {
                    classField.set(object, Integer.parseInt(field.getData()));
                }
            } catch (Exception ignored) {}
        } else if (classField.getType() == long.class || classField.getType() == Long.class) {
            try {
                if (field.getData() != null && !field.getData().isEmpty()) {
                    classField.set(object, Long.parseLong(field.getData()));
                }
            } catch (Exception ignored) {}
        }
    }
}
