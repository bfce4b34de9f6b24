/*
 * Exact multiplication built from each number's text.
 */
package com.ixtalor.core.util;

import java.math.BigDecimal;

public class BigDecimalHelper {

    /**
     * 精确乘法, 按数值的文本计算
     */
    public static BigDecimal multiplyOperation(Number first, Number second) {
        // Going through String.valueOf keeps the short decimal text, so 0.1 times 3 gives exactly
        // 0.3. A null argument becomes the text null, and BigDecimal rejects it with
        // NumberFormatException.
        return new BigDecimal(String.valueOf(first)).multiply(new BigDecimal(String.valueOf(second)));
    }
}
