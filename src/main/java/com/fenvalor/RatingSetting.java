/*
 * Holds a rating template's settings, read from and written to JSON with Gson, and maps them to
 * drawable and view ids for the rating layout. type picks the mode: "systemIcon" enables the
 * built-in icon drawables, "textEmoji" switches the view lists from star views to text views, and
 * any other value, null included, uses star views without drawables. scale sets how many views are
 * active, and the rate passed in sets how many are shown as selected.
 */
package com.fenvalor;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;

public class RatingSetting {

    private String type;
    private ArrayList<String> ratingText;
    private String selectedIcon;
    private String unselectedIcon;
    /**
     * Only values 1 to 5 map to views; any other scale gives empty active lists.
     */
    private int scale;

    public String getSelectedIcon() {
        return selectedIcon;
    }

    public void setSelectedIcon(String selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUnselectedIcon() {
        return unselectedIcon;
    }

    public void setUnselectedIcon(String unselectedIcon) {
        this.unselectedIcon = unselectedIcon;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public ArrayList<String> getRatingText() {
        return ratingText;
    }

    public void setRatingText(ArrayList<String> ratingText) {
        this.ratingText = ratingText;
    }

    /**
     * Fields missing from the JSON stay null, and scale stays 0.
     */
    public static RatingSetting fromJson(String json) {
        return new Gson().fromJson(json, RatingSetting.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Returns 0, meaning no drawable, unless type is exactly "systemIcon" and iconName is one of
     * the eight names; "Favorite.Selected" gives favorite_selected. A null iconName throws in the
     * string switch, but only in systemIcon mode.
     */
    public int getIconResource(String iconName) {
        if (!TextUtils.equals(type, "systemIcon")) {
            return 0;
        }

        switch (iconName) {
            case "Star.Selected":
                return R.drawable.star_selected;
            case "Star.Unselected":
                return R.drawable.star_unselected;
            case "StarBorder.Selected":
                return R.drawable.star_border_selected;
            case "StarBorder.Unselected":
                return R.drawable.star_border_unselected;
            case "Favorite.Selected":
                return R.drawable.favorite_selected;
            case "Favorite.Unselected":
                return R.drawable.favorite_unselected;
            case "FavoriteBorder.Selected":
                return R.drawable.favorite_border_selected;
            case "FavoriteBorder.Unselected":
                return R.drawable.favorite_border_unselected;
            default:
                return 0;
        }
    }

    /**
     * Index i holds the click type for star i+1, the same order in which
     * PendingIntentFactory.getRatingStarNumber maps click types back to stars.
     */
    public ArrayList<Integer> getListIdentifier() {
        ArrayList<Integer> ratingIdentifiers = new ArrayList<>();
        ratingIdentifiers.add(PendingIntentFactory.RATING_CLICK1_PENDING_INTENT);
        ratingIdentifiers.add(PendingIntentFactory.RATING_CLICK2_PENDING_INTENT);
        ratingIdentifiers.add(PendingIntentFactory.RATING_CLICK3_PENDING_INTENT);
        ratingIdentifiers.add(PendingIntentFactory.RATING_CLICK4_PENDING_INTENT);
        ratingIdentifiers.add(PendingIntentFactory.RATING_CLICK5_PENDING_INTENT);

        return ratingIdentifiers;
    }

    /**
     * Lists the star views after the rate, which are drawn unselected: rate 2 gives star3, star4
     * and star5. Rate 5 or any value outside 1 to 4 gives an empty list, as does textEmoji mode. A
     * null rate throws when the switch unboxes it.
     */
    public ArrayList<Integer> getListResourceUnSelected(Integer rate) {

        ArrayList<Integer> listSelected = new ArrayList<>();

        if (TextUtils.equals(type, "textEmoji")) {
            return  listSelected;
        }


        switch (rate) {
            case 1:
                listSelected.add(R.id.star2);
                listSelected.add(R.id.star3);
                listSelected.add(R.id.star4);
                listSelected.add(R.id.star5);
                break;
            case 2:
                listSelected.add(R.id.star3);
                listSelected.add(R.id.star4);
                listSelected.add(R.id.star5);
                break;
            case 3:
                listSelected.add(R.id.star4);
                listSelected.add(R.id.star5);
                break;
            case 4:
                listSelected.add(R.id.star5);
                break;
            default:
                break;
        }
        return listSelected;
    }

    /**
     * In textEmoji mode only the one text view for the rate is selected; otherwise stars 1 through
     * rate are, so rate 3 gives star1 to star3. Values outside 1 to 5 give an empty list.
     */
    public ArrayList<Integer> getListResourceSelected(Integer rate) {

        ArrayList<Integer> listSelected = new ArrayList<>();

        if (TextUtils.equals(type, "textEmoji")){
            switch (rate) {
                case 1:
                    listSelected.add(R.id.text1);
                    break;
                case 2:
                    listSelected.add(R.id.text2);
                    break;
                case 3:
                    listSelected.add(R.id.text3);
                    break;
                case 4:
                    listSelected.add(R.id.text4);
                    break;
                case 5:
                    listSelected.add(R.id.text5);
                    break;
                default:
                    break;
            }
            return  listSelected;
        }

        switch (rate) {
            case 1:
                listSelected.add(R.id.star1);
                break;
            case 2:
                listSelected.add(R.id.star1);
                listSelected.add(R.id.star2);
                break;
            case 3:
                listSelected.add(R.id.star1);
                listSelected.add(R.id.star2);
                listSelected.add(R.id.star3);
                break;
            case 4:
                listSelected.add(R.id.star1);
                listSelected.add(R.id.star2);
                listSelected.add(R.id.star3);
                listSelected.add(R.id.star4);
                break;
            case 5:
                listSelected.add(R.id.star1);
                listSelected.add(R.id.star2);
                listSelected.add(R.id.star3);
                listSelected.add(R.id.star4);
                listSelected.add(R.id.star5);
                break;
            default:
                break;
        }
        return listSelected;
    }

    /**
     * Returns the first scale views, text views in textEmoji mode and star views otherwise; scale
     * 4 gives star1 to star4.
     */
    public ArrayList<Integer> getListResourceActive() {
        ArrayList<Integer> listResource = new ArrayList<>();

        if (TextUtils.equals(type, "textEmoji")){
            switch (scale) {
                case 1:
                    listResource.add(R.id.text1);
                    break;
                case 2:
                    listResource.add(R.id.text1);
                    listResource.add(R.id.text2);
                    break;
                case 3:
                    listResource.add(R.id.text1);
                    listResource.add(R.id.text2);
                    listResource.add(R.id.text3);
                    break;
                case 4:
                    listResource.add(R.id.text1);
                    listResource.add(R.id.text2);
                    listResource.add(R.id.text3);
                    listResource.add(R.id.text4);
                    break;
                case 5:
                    listResource.add(R.id.text1);
                    listResource.add(R.id.text2);
                    listResource.add(R.id.text3);
                    listResource.add(R.id.text4);
                    listResource.add(R.id.text5);
                    break;
                default:
                    break;
            }
            return listResource;
        }
        switch (scale) {
            case 1:
                listResource.add(R.id.star1);
                break;
            case 2:
                listResource.add(R.id.star1);
                listResource.add(R.id.star2);
                break;
            case 3:
                listResource.add(R.id.star1);
                listResource.add(R.id.star2);
                listResource.add(R.id.star3);
                break;
            case 4:
                listResource.add(R.id.star1);
                listResource.add(R.id.star2);
                listResource.add(R.id.star3);
                listResource.add(R.id.star4);
                break;
            case 5:
                listResource.add(R.id.star1);
                listResource.add(R.id.star2);
                listResource.add(R.id.star3);
                listResource.add(R.id.star4);
                listResource.add(R.id.star5);
                break;
            default:
                break;
        }
        return listResource;
    }

}
