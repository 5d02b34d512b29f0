package com.vallania.sdk.flow.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so value and threadMode can be read from component classes by reflection.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SceneComponent {
    /**
     * 组件的唯一标识符
     */
    String value();

    /**
     * 组件执行的线程模式
     *
     * MAIN: 在主线程执行（适用于需要 UI 操作的组件）
     * BACKGROUND: 在后台线程执行（适用于网络请求、IO 操作等）
     *
     * 默认为 MAIN
     */
    ThreadMode threadMode() default ThreadMode.MAIN;

    enum ThreadMode {
        /** 主线程执行 */
        MAIN,
        /** 后台线程执行 */
        BACKGROUND
    }
}
