/*
 * Runtime-retained method annotation whose value is compared by exact string equality with the
 * incoming action in BaseCordovaPlugin.execute.
 */
package com.zalrevio.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记插件方法对应的 action 名称
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Action {
    String value();
}
