/*
 * Plain @Controller without a class mapping or method restriction, reported as GET /page.
 */
package shz.spring.api;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
class PageController {
    @RequestMapping("/page")
    String page() {
        return "page";
    }
}
