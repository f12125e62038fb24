/* $(el).center(): places the elements in the middle of the window. */
(function($) {
	$.fn.center = function() {
		return this.each(function() {
			var $this = $(this);
			var $window = $(window);
			$this.css({
				position: "absolute",
				top: Math.max(0, ($window.height() - $this.outerHeight()) / 2 + $window.scrollTop()) + "px",
				left: Math.max(0, ($window.width() - $this.outerWidth()) / 2 + $window.scrollLeft()) + "px"
			});
		});
	};
})(jQuery);
