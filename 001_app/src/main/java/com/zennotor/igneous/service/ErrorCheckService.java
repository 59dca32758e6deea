/*
 * Contract for validating a single input; an empty ValidationResult message means it passed.
 */
package com.zennotor.igneous.service;

import validation.ValidationResult;

import java.io.Serializable;

public interface ErrorCheckService extends Serializable
{
    ValidationResult check(String name);
}
