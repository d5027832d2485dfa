package kd.tmc.fcs.common.model.ai.gpt;

/**
 * The model's verdict for the screening item "trade purpose and main business" (TRADE_ONESELF):
 * result "true" when the bill's purpose does not fit its counterparty's main business, with the
 * summary and detail of why.
 */
public class TradeOneSelfResult extends CustomRiskResult {
}
