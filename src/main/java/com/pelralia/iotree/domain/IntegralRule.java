package com.pelralia.iotree.domain;

/**
 * Element of SystemDomain's score rule list. No code fills or reads its members, so none are
 * declared.
 */
public class IntegralRule {
}
