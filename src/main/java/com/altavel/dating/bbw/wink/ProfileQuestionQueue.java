/*
 * Builds a queue of profile questions for the fields the current user has left unset, in a fixed
 * order, and lets callers read the head and remove answered entries. The list is static and shared
 * by every instance, while the loaded flag is per instance: an instance fills the list once and
 * later calls return without rereading the profile.
 */
package com.altavel.dating.bbw.wink;

import com.altavel.dating.bbw.wink.model.UserInfo;

import java.util.LinkedList;

public class ProfileQuestionQueue {
    public static LinkedList<ProfileQuestion> questions = new LinkedList<>();
    private boolean loaded = false;

    /**
     * Returns the head without removing it, or null when the queue is empty; the caller passes
     * this same object to removeQuestion once it is answered.
     */
    public ProfileQuestion getFirstQuestion() {
        if (questions.size() > 0) {
            return questions.get(0);
        }

        return null;
    }

    public boolean hasQuestions() {
        return questions.size() > 0;
    }

    public void loadQuestions() {
        if (loaded) {
            return;
        }

        UserInfo userInfo = UserProfileManager.getInstance().getUserInfo();
        // Clearing before refilling keeps a rebuild by another instance from duplicating entries.
        // Example: with only body type and smoking unset, the queue becomes [body_type, smoking].
        questions.clear();
        // A value of 0 means the profile field has not been filled in
        if (userInfo.getBodyType() == 0) {
            questions.add(new ProfileQuestion("body_type", R.string.what_is_body_type, R.array.body_type));
        }
        if (userInfo.getEyeColor() == 0) {
            questions.add(new ProfileQuestion("eye_color", R.string.what_is_eye_color, R.array.eye_color));
        }
        if (userInfo.getHairColor() == 0) {
            questions.add(new ProfileQuestion("hair_color", R.string.what_is_hair_color, R.array.hair_color));
        }
        if (userInfo.getEducation() == 0) {
            questions.add(new ProfileQuestion("education", R.string.what_is_education, R.array.education_list));
        }
        if (userInfo.getEthnicity() == 0) {
            questions.add(new ProfileQuestion("ethnicity", R.string.what_is_ethnicity, R.array.ethnicity_list));
        }
        if (userInfo.getRelationship() == 0) {
            questions.add(new ProfileQuestion("relationship_status", R.string.what_relationship_looking_for, R.array.relationship_status));
        }
        if (userInfo.getSmoking() == 0) {
            questions.add(new ProfileQuestion("smoking", R.string.are_you_smoking, R.array.smoking_list));
        }
        if (userInfo.getDrinking() == 0) {
            questions.add(new ProfileQuestion("drinking", R.string.are_you_drinking, R.array.drinking_list));
        }
        if (userInfo.getReligion() == 0) {
            questions.add(new ProfileQuestion("religion", R.string.what_is_religion, R.array.religion_list));
        }
        loaded = true;
    }

    /**
     * ProfileQuestion does not override equals, so removal matches by identity: only an instance
     * taken from this list is removed.
     */
    public void removeQuestion(ProfileQuestion question) {
        questions.remove(question);
    }

    /**
     * Inner, non-static class, so each question needs an enclosing ProfileQuestionQueue; key names
     * the profile field, questionRes the prompt string and optionsRes the array of answer choices.
     */
    public class ProfileQuestion {
        public int questionRes;
        public int optionsRes;
        public String key;

        public ProfileQuestion(String key, int questionRes, int opsRes) {
            this.key = key;
            this.questionRes = questionRes;
            this.optionsRes = opsRes;
        }
    }
}
