package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;

import java.util.List;

/**
 * A field tested against a set of values (inSet / notInSet).
 */
public class SetCriterion extends Criterion {

    public SetCriterion(String fieldName, DefaultOperators operator, List values) {
        super(fieldName, operator, values);
    }
}
