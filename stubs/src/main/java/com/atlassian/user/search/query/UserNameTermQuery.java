// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.user.search.query;

import com.atlassian.user.User;

public class UserNameTermQuery implements Query<User> {
    private final String term;
    private final String matchingRule;

    /** matchingRule as the callers pass it ("contains", "starts_with"); null means exact match. */
    public UserNameTermQuery(String term, String matchingRule) {
        this.term = term;
        this.matchingRule = matchingRule;
    }

    public UserNameTermQuery(String term) {
        this(term, null);
    }

    public String getTerm() {
        return term;
    }

    public String getMatchingRule() {
        return matchingRule;
    }
}
