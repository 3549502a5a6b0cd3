/*
 * Splits script text into tokens. Delimiter characters separate tokens and are dropped, while each
 * character in singles is a token on its own. readUntil takes raw text up to a stop character, and
 * because both methods move the same pos, calls can switch between token and raw reading.
 */
package unnamed;

//脚本分词器
public final class ScriptTokenizer {
    private final String text;
    private final String delimiters;   // 分隔符，不作为记号返回
    private final String singles;      // 自成一个记号的字符
    private int pos;

    public ScriptTokenizer(String text, String delimiters, String singles) {
        this.text = text;
        this.delimiters = delimiters;
        this.singles = singles;
    }

    /** The next token, or null once the text is used up. */
    public String nextToken() {
        while (this.pos < this.text.length() && this.delimiters.indexOf(this.text.charAt(this.pos)) != -1) {
            this.pos++;
        }
        if (this.pos >= this.text.length()) {
            return null;
        }
        int start = this.pos;
        // With delimiters " " and singles "(", the text "if(a b" gives "if", "(", "a", "b" and
        // then null, since the word loop stops at the single.
        if (this.singles.indexOf(this.text.charAt(this.pos)) != -1) {
            return this.text.substring(start, ++this.pos);
        }
        while (this.pos < this.text.length() && this.delimiters.indexOf(this.text.charAt(this.pos)) == -1
                && this.singles.indexOf(this.text.charAt(this.pos)) == -1) {
            this.pos++;
        }
        return this.text.substring(start, this.pos);
    }

    /** Returns the text up to the next of chars and moves past that character. */
    public String readUntil(String chars) {
        int start = this.pos;
        while (this.pos < this.text.length() && chars.indexOf(this.text.charAt(this.pos)) == -1) {
            this.pos++;
        }
        String part = this.text.substring(start, this.pos);
        // The stop character is skipped only when one was found; at the end of the text the rest
        // is returned and pos stays at the length, so nextToken then gives null.
        if (this.pos < this.text.length()) {
            this.pos++;
        }
        return part;
    }
}
