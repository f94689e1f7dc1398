/*
 * Checks field translation on results of Api methods marked Translate or a mapping annotation.
 * Scheme translates a code through an IEnum enum, a TypeEnum's code list, or a DICT: type looked
 * up by Dict.dictByType, and IsOrNot translates a flag. The result overwrites the field itself, or
 * goes into refField when that is set. Translation reaches nested beans and beans in lists, maps
 * and arrays, but is not applied to a field typed Object. Dict is listed in the context classes so
 * it serves as the TranslateHandler.
 */
package shz.spring.translate;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.bind.annotation.GetMapping;

import shz.core.enums.IEnum;
import shz.core.enums.TypeEnum;
import shz.core.model.CodeValue;
import shz.spring.TestApplication;
import shz.spring.cache.GetLocalCache;

@SpringBootTest(classes = {TestApplication.class, TranslateTest.Dict.class})
class TranslateTest {
    enum Sex implements IEnum<Integer, String> {
        MALE, FEMALE;

        public Integer getCode() {
            // Codes are ordinal plus 1, so the String "1" in Dto.sex matches MALE and the Integer
            // 2 matches FEMALE.
            return ordinal() + 1;
        }

        public String getValue() {
            return this == MALE ? "男" : "女";
        }
    }

    enum Types implements IEnum<String, String>, TypeEnum {
        LEVEL;

        public String getCode() {
            return name();
        }

        public String getValue() {
            return "等级";
        }

        /**
         * Code "1" of LEVEL maps to 高, which replaces Dto.level.
         */
        public List<CodeValue> codeValues() {
            return List.of(codeValue("1", "高"), codeValue("2", "低"));
        }
    }

    static CodeValue codeValue(String code, String value) {
        CodeValue cv = new CodeValue();
        cv.setCode(code);
        cv.setValue(value);
        return cv;
    }

    /** 声明式客户端：没有方法体的映射方法不改写 */
    interface Client {
        @GetMapping("/dto")
        Dto dto();
    }

    static class Dict extends TranslateHandler {
        @Override
        protected List<CodeValue> dictByType(String type) {
            // Only type "sex" has entries, so DICT:sex gives "Male" and DICT:none leaves "x" as it
            // is.
            return "sex".equals(type) ? List.of(codeValue("m", "Male")) : List.of();
        }
    }

    static class Dto {
        @Scheme("shz.spring.translate.TranslateTest.Sex")
        String sex = "1";
        @Scheme(value = "shz.spring.translate.TranslateTest.Sex", refField = "sexName")
        Integer sexCode = 2;
        String sexName;
        @Scheme("shz.spring.translate.TranslateTest.Types:LEVEL")
        String level = "1";
        @Scheme(value = "DICT:sex", refField = "dictName")
        String dict = "m";
        String dictName;
        @IsOrNot
        String flag = "1";
        @IsOrNot(is = "Y", not = "N", refField = "vipName")
        Boolean vip = false;
        String vipName;
        @Scheme("no.such.Enum")
        String unknown = "1";
        @Scheme("DICT:none")
        String none = "x";
        Dto nested;
    }

    static class Plain {
        Object value = new Dto();
    }

    static class Api {
        @Translate
        Dto one() {
            Dto dto = new Dto();
            dto.nested = new Dto();
            // flag starts as "1", so the bean is always returned.
            if (dto.flag == null) return null;
            return dto;
        }

        @Translate
        Object[] containers() {
            return new Object[]{List.of(new Dto()), Map.of("k", new Dto()), new Dto[]{new Dto()}};
        }

        @GetMapping
        Plain plain() {
            return new Plain();
        }

        @GetMapping
        List<Dto> mapped() {
            return List.of(new Dto());
        }

        @GetMapping
        String text() {
            return "1";
        }

        @GetMapping
        int number() {
            return 1;
        }

        @GetMapping
        Dto[] array() {
            return new Dto[]{new Dto()};
        }

        @GetLocalCache(key = "translated")
        @GetMapping
        Dto cached() {
            return new Dto();
        }
    }

    static void assertTranslated(Object obj) {
        Dto dto = (Dto) obj;
        // With no refField the field is overwritten; with one the source keeps its value, as
        // sexCode stays 2.
        assertEquals("男", dto.sex);
        assertEquals(2, dto.sexCode);
        assertEquals("女", dto.sexName);
        assertEquals("高", dto.level);
        assertEquals("Male", dto.dictName);
        // A flag of "1" becomes 是 with the default words; false becomes "N" in vipName.
        assertEquals("是", dto.flag);
        assertEquals("N", dto.vipName);
        // A Scheme naming no known enum leaves the value unchanged.
        assertEquals("1", dto.unknown);
        assertEquals("x", dto.none);
    }

    final Api api = new Api();

    @Test
    void translateMethodTranslatesBeansAndContainers() {
        Dto dto = api.one();
        assertTranslated(dto);
        assertTranslated(dto.nested);
        Object[] containers = api.containers();
        assertTranslated(((List<?>) containers[0]).get(0));
        assertTranslated(((Map<?, ?>) containers[1]).get("k"));
        assertTranslated(((Dto[]) containers[2])[0]);
    }

    @Test
    void mappingMethodsTranslateOnlyTypesThatHaveFields() {
        // value is typed Object, so the Dto it holds is not translated even under a mapping
        // method.
        assertEquals("1", ((Dto) api.plain().value).sex);
        assertTranslated(api.mapped().get(0));
        // Results with no fields to translate, such as a String or an int, come back unchanged.
        assertEquals("1", api.text());
        assertEquals(1, api.number());
        assertTranslated(api.array()[0]);
    }

    @Test
    void cachedResultIsTranslatedOnce() {
        // The cache must return the same instance each time, and it must still hold translated
        // values after repeated calls.
        assertSame(api.cached(), api.cached());
        assertTranslated(api.cached());
    }
}
