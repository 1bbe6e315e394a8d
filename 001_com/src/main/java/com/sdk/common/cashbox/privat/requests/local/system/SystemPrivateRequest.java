package com.sdk.common.cashbox.privat.requests.local.system;

import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.requests.local.LocalPrivateRequest;

/**
 * Base of the requests that the terminal answers itself, without the ECR logic.
 */
public abstract class SystemPrivateRequest<T_PARAMS extends PrivateParams> extends LocalPrivateRequest<T_PARAMS> {
}
