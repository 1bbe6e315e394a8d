// Stand-in: Basewin service base (argument checks).
package com.basewin.base.application;

public abstract class BaseService {
    protected void validateMinNumber(int value, String name, int min) throws Exception {
        if (value < min) throw new Exception(name + " must be at least " + min);
    }

    protected void validateNull(Object value, String name) throws Exception {
        if (value == null) throw new Exception(name + " is null");
    }
}
