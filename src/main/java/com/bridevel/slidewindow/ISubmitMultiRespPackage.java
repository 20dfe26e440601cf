/*
 * Submit response for several recipients that also returns a raw, untyped List from getFailed.
 */
package com.bridevel.slidewindow;

import java.util.List;

public interface ISubmitMultiRespPackage extends ISubmitRespPackage {
    List getFailed();
}
