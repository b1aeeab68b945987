/*
 * Plain holder for a list of slides, each with an action, an image URL and a target URL. Nothing
 * is validated, the list is stored as given, and getSlides returns null until setSlides is called.
 */
package com.fenvalor;

import java.util.List;

class Slides {
    private List<SlideInfo> slides;

    public Slides() {}

    public List<SlideInfo> getSlides() {
        return slides;
    }

    public void setSlides(List<SlideInfo> slides) {
        this.slides = slides;
    }

    public static class SlideInfo {
        private String action;
        private String imageUrl;
        private String url;

        public String getAction() {
            return action;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
