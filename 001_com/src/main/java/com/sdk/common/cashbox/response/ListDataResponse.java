package com.sdk.common.cashbox.response;

import com.sdk.common.entities.IdValueData;

import java.util.List;

/**
 * List asked for by a ListDataRequest (merchants, masks).
 */
public class ListDataResponse extends Response {
    private List<IdValueData> data;

    public List<IdValueData> getData() {
        return data;
    }

    public void setData(List<IdValueData> data) {
        this.data = data;
    }
}
