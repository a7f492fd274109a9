package com.valbedor.heartmark.controller.base;

/**
 * What a screen started for a result answers with; UIFlowManager takes it but does not read it yet.
 */
public class ReturnResult {
}
