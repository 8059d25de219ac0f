package cn.com.torlario.udp.cloud.apilimit;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Only listed METHOD:pattern APIs and ignored paths pass.
 */
class UcApiLimitTest {

    @Test
    void onlyListedApisPass() {
        // A web application context runner is needed because MockMvc is built from a
        // WebApplicationContext.
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(UcApiLimitAutoConfiguration.class, WebMvcAutoConfiguration.class,
                        DispatcherServletAutoConfiguration.class, HttpMessageConvertersAutoConfiguration.class))
                .withUserConfiguration(Users.class)
                .withPropertyValues("udp.cloud.api-limit.apis=GET:/users/{id}", "udp.cloud.api-limit.ignore-paths=/open/**")
                .run(ctx -> {
                    MockMvc mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
                    // {id} in the allowed pattern matches any value of that segment, so /users/42
                    // passes.
                    mvc.perform(get("/users/42")).andExpect(status().isOk());
                    // Same path but DELETE is not listed, so the HTTP method is part of the match.
                    mvc.perform(delete("/users/42")).andExpect(status().isForbidden());
                    mvc.perform(get("/admin")).andExpect(status().isForbidden());
                    // /open/ping is not an allowed API but matches the ignore pattern, so it
                    // passes.
                    mvc.perform(get("/open/ping")).andExpect(status().isOk());
                    // switched off at runtime
                    ctx.getBean(UcApiLimitProperties.class).setEnabled(false);
                    // The MockMvc built earlier sees the change, so the enabled flag is read on
                    // each request.
                    mvc.perform(get("/admin")).andExpect(status().isOk());
                });
    }

    /**
     * Every handler here would answer 200, so any 403 comes from the API limit and not from the
     * controller.
     */
    @RestController
    static class Users {
        @GetMapping("/users/{id}")
        String get(@PathVariable String id) {
            return id;
        }

        @DeleteMapping("/users/{id}")
        void delete(@PathVariable String id) {
        }

        @GetMapping({"/admin", "/open/ping"})
        String other() {
            return "ok";
        }
    }
}
