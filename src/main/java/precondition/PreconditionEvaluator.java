package precondition;

import app.inapp.model.CampaignCondition;
import app.inapp.model.Precondition;
import app.inapp.util.Condition;
import app.inapp.util.ConditionEvaluator;

import model.LoggedEvent;

import org.json.JSONObject;

import java.util.List;

/**
 * Decides whether the device's logged events meet a campaign's precondition. A condition is met
 * when at least one given event has its name and matches its params (joined by the condition's
 * "and"/"or"). The conditions are joined by the precondition's operator: "or" needs one, anything
 * else needs all. No conditions means met.
 */
public final class PreconditionEvaluator {
    private final Precondition precondition;
    private final ConditionEvaluator evaluator;

    public PreconditionEvaluator(Precondition precondition, ConditionEvaluator evaluator) {
        this.precondition = precondition;
        this.evaluator = evaluator;
    }

    public boolean evaluate(LoggedEvent[] events) {
        List<CampaignCondition> conditions = precondition.getConditions();
        if (conditions.isEmpty()) {
            return true;
        }
        boolean any = "or".equalsIgnoreCase(precondition.getOperator());
        for (CampaignCondition condition : conditions) {
            boolean met = isMet(condition, events);
            if (any && met) {
                return true;
            }
            if (!any && !met) {
                return false;
            }
        }
        return !any;
    }

    private boolean isMet(CampaignCondition condition, LoggedEvent[] events) {
        for (LoggedEvent event : events) {
            if (condition.getEventName().equals(event.getName()) && matchesParams(condition, event.getPayload())) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesParams(CampaignCondition condition, Object payload) {
        List<Condition> params = condition.getParams();
        if (params.isEmpty()) {
            return true;
        }
        JSONObject values;
        try {
            values = payload instanceof JSONObject ? (JSONObject) payload : new JSONObject(String.valueOf(payload));
        } catch (Throwable t) {
            return false;
        }
        // The log keeps the whole tracked event ({"eventName", "parameters", ...}); the params are its "parameters".
        JSONObject parameters = values.optJSONObject("parameters");
        if (parameters != null) {
            values = parameters;
        }
        boolean any = "or".equalsIgnoreCase(condition.getOperator());
        for (Condition param : params) {
            boolean matched = evaluator.matches(param, values);
            if (any && matched) {
                return true;
            }
            if (!any && !matched) {
                return false;
            }
        }
        return !any;
    }
}
