package cn.com.torlario.udp.cloud.gateway.util;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * SpEL 条件求值，参数以变量 #prefix 提供，例如 #H['version'] == '1.0'
 */
public final class ExpressionResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExpressionResolver.class);

    private static final ExpressionParser PARSER = new SpelExpressionParser();

    private ExpressionResolver() {
    }

    /**
     * 表达式结果为 true 时返回 true；非法表达式记日志并返回 false
     */
    public static boolean eval(String expression, String prefix, Map<String, String> params) {
        try {
            SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().build();
            context.setVariable(prefix, params);
            return Boolean.TRUE.equals(PARSER.parseExpression(expression).getValue(context, Boolean.class));
        } catch (Exception e) {
            LOGGER.warn("[udp-cloud-gateway]: expression eval error: {}", expression, e);
            return false;
        }
    }
}
