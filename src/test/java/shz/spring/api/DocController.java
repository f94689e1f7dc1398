/*
 * Fixture controller giving ApiInfoTest and DocHelp varied mappings. It covers a placeholder class
 * prefix, each HTTP mapping annotation, both path and value attributes, a path without a leading
 * slash and two path variables. It also puts Permission on the class and on some methods, and
 * Javadoc on some members.
 */
package shz.spring.api;

import org.springframework.scheduling.annotation.Async;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文档控制器
 *
 * @author test
 */
@RestController
@RequestMapping("${test.base}/api")
@Permission(10)
public class DocController {
    /** 名称 */
    String name;

    /**
     * 查询用户
     *
     * @param id 用户id
     */
    @GetMapping("/users/{id}")
    @Permission(2)
    public String user(@PathVariable Long id) {
        return "u" + id;
    }

    /** 创建用户 */
    @PostMapping("users")
    public String create() {
        return "c";
    }

    /**
     * The explicit Permission(0) is expected to yield 0 while still requiring login.
     */
    @PutMapping(path = "/users/{id}")
    @Permission(0)
    public String put(@PathVariable Long id) {
        return "p";
    }

    /**
     * No Javadoc, so DocHelp reports empty text for patch.
     */
    @PatchMapping(value = "/p")
    public String patch() {
        return "p";
    }

    @DeleteMapping("/d/{a}/{b}")
    public String delete(@PathVariable String a, @PathVariable String b) {
        return "d";
    }

    /**
     * Generic RequestMapping with an explicit POST method.
     */
    @RequestMapping(value = "/r", method = RequestMethod.POST)
    public String request() {
        return "r";
    }

    /** 不是接口，只为让bean被代理 */
    @Async
    public void async() {
    }
}

