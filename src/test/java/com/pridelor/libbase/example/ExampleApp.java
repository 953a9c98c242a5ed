package com.pridelor.libbase.example;

import com.pridelor.libbase.BaseApplication;

/** The example's application: app-scoped ViewModels live in it. */
public class ExampleApp extends BaseApplication {
}
